// Stand-in for VerifyCodeEditText's CodeCompleteListener: told when every code box is filled.
package com.jakode.verifycodeedittext;

public interface CodeCompleteListener {
    void complete(boolean complete);
}
