package com.belreno.alertstar;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

/**
 * Shows one image full screen: the chat, inbox or threat photo whose URL comes in the "url" extra.
 */
public class ImageViewerActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_image_viewer);
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });

        findViewById(R.id.img_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { finish(); }
        });

        ImageView imageView = findViewById(R.id.imageView);
        String url = getIntent().getStringExtra("url");
        // Callers pass whatever the message or threat holds, which may be empty: the placeholder stays.
        try {
            Glide.with(this).load(url).apply(new RequestOptions().placeholder(R.drawable.default_pic).fitCenter().dontAnimate()).into(imageView);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
