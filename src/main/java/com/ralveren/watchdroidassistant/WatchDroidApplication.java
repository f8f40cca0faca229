/*
 * Sets up EmojiCompat with the bundled font config at application start. setReplaceAll makes it
 * replace every emoji, and a setup failure is only printed.
 */
package com.ralveren.watchdroidassistant;

import android.app.Application;

import androidx.emoji.bundled.BundledEmojiCompatConfig;
import androidx.emoji.text.EmojiCompat;

    public class WatchDroidApplication extends Application
    {

        @Override
        public void onCreate() 
        {
            super.onCreate();
            
            try
            {
                EmojiCompat.Config config = new BundledEmojiCompatConfig(getApplicationContext());
                config.setReplaceAll(true);
                EmojiCompat.init(config);
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }

    }
