// Stand-in for the Firebase SDK class ServerValue, working in-process: the placeholder that a
// write replaces with the current time in milliseconds (a Long).
package com.google.firebase.database;

import java.util.Collections;
import java.util.Map;

public class ServerValue {

    public static final Map<String, String> TIMESTAMP = Collections.singletonMap(".sv", "timestamp");
}
