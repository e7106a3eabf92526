/*
 * Shows an about screen with a custom action bar and the app's version. onCreate inflates the
 * layout, then initActionBar installs the custom bar view and stores its title view in a field,
 * which onCreate fills next.
 */
package com.app.vioozerapp.about;

import android.os.Bundle;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.app.vioozerapp.BuildConfig;
import com.app.vioozerapp.R;

public class AboutActivity extends AppCompatActivity {

    private TextView title;
    private TextView textView_ver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about);

        // Must run before the next line, because initActionBar is what assigns the title field.
        initActionBar();
        title.setText("About");

        textView_ver = findViewById(R.id.textView_ver);
        textView_ver.setText(getVer());
    }

    //initialize the actionbar
    private void initActionBar() {

        ActionBar myActionBar = getSupportActionBar();

        if(myActionBar != null) {

            // set action bar display options
            myActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

            //set back button and title
            myActionBar.setCustomView(R.layout.settings_action_bar);
            // The custom view sits inside a Toolbar, so its insets and padding are zeroed to let
            // the view span the whole bar.
            Toolbar parent = (Toolbar) myActionBar.getCustomView().getParent();
            parent.setContentInsetsAbsolute(0, 0);
            parent.getContentInsetEnd();
            parent.setPadding(0, 0, 0, 0);

            //manage title
            title = parent.findViewById(R.id.title);


            //manage back button
            ImageButton backButton = findViewById(R.id.backButton);
            backButton.setOnClickListener(v -> onBackPressed());
        }
    }

    /**
     * Joins the version name and code, e.g. "1.20.1(12974)".
     */
    private String getVer(){
       return BuildConfig.VERSION_NAME +"(" + BuildConfig.VERSION_CODE + ")";

    }
}
