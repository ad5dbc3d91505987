/*
 * Shows a popup that asks for a user name, if none is stored, and returns which network action was
 * chosen. onCreate reads the "directpush_username" preference and shows either the name entry
 * field or a welcome line. Each of the two buttons runs resolveUsername, which fills the shared
 * username field from the preference or from validated input. The activity then finishes with
 * "action_network" set to 1 or 2.
 */
package com.norletor.apdatacable;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.valsadex.softdatacable.R;
import com.norletor.ftpservice.Defaults;
import com.valsadex.util.SdcUtils;

public class A2AconnectPopup extends Activity implements View.OnClickListener
{
    private EditText usernameEditText;
    private String username;
    
    /**
     * Leaves username null when nothing is stored and the entry field is hidden, empty or contains
     * ':'. Callers treat null as "not identified" and stay open.
     */
    private void resolveUsername()
    {
        SharedPreferences settings = getSharedPreferences(Defaults.getSettingsName(), Defaults.getSettingsMode());
        username = settings.getString("directpush_username", null);
        
        if (username == null)
        {
            if (this.usernameEditText.getVisibility() == View.VISIBLE)
            {
                String uname = this.usernameEditText.getText().toString().trim();
                // A blank entry is not accepted. It is replaced by a generated name, which is not
                // saved, so a second tap on a button stores that name and proceeds.
                if (uname == null || uname.length() <= 0)
                {
                    Toast.makeText(A2AconnectPopup.this, R.string.identifySelf, Toast.LENGTH_SHORT).show();
                    this.usernameEditText.setText(SdcUtils.generateRandomName(5, 2));
                    final Animation animShake = AnimationUtils.loadAnimation(A2AconnectPopup.this, R.anim.help_action);
                    this.usernameEditText.startAnimation(animShake);
                    return;
                }
                else if (uname.contains(":"))
                {
                    Toast.makeText(A2AconnectPopup.this, R.string.invalidCharTxt, Toast.LENGTH_SHORT).show();
                    return;
                }
                else
                {
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putString("directpush_username", uname);
                    // commit writes synchronously, so the next onCreate finds the name and hides
                    // the entry field.
                    editor.commit();
                    username = uname;
                }
            }
        }
    }
    
    @Override
    public void onClick(View v)
    {
        // Buttons are told apart by comparing the clicked view with the view found by id.
        if (v == this.findViewById(R.id.popupCreateBtn)) {
            resolveUsername();
            // Reached when resolveUsername rejected or lacked input, so the popup stays open.
            if (username == null) Toast.makeText(this, R.string.identifySelf, Toast.LENGTH_SHORT).show();
            else
            {
                Intent resultIntent = new Intent();
                // 1 is sent for the create button and 2 for the join button; the caller reads
                // "action_network" from the result.
                resultIntent.putExtra("action_network", 1);
                // When the activity is embedded in a parent, the result is set on the parent so
                // that it reaches whoever started the parent.
                if (getParent() == null) setResult(Activity.RESULT_OK, resultIntent);
                else getParent().setResult(Activity.RESULT_OK, resultIntent);
                this.finish();
            }
        } else if (v == this.findViewById(R.id.popupJoinBtn)) {
            resolveUsername();
            if (username == null) Toast.makeText(this, R.string.identifySelf, Toast.LENGTH_SHORT).show();
            else
            {
                Intent resultIntent = new Intent();
                resultIntent.putExtra("action_network", 2);
                if (getParent() == null) setResult(Activity.RESULT_OK, resultIntent);
                else getParent().setResult(Activity.RESULT_OK, resultIntent);
                this.finish();
            }
        }
    }
    
    @SuppressLint("NewApi")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a2aconnectpopup);
        
        this.usernameEditText = (EditText)this.findViewById(R.id.popupUsernameEditTxt);
        TextView welcomeUserTxt = (TextView)this.findViewById(R.id.popupWelcomeUserTxt);
        
        SharedPreferences settings = getSharedPreferences(Defaults.getSettingsName(), Defaults.getSettingsMode());
        username = settings.getString("directpush_username", null);
        // The entry field's visibility chosen here is what resolveUsername later checks to decide
        // whether to read typed input.
        if (username == null)
        {
            this.usernameEditText.setVisibility(View.VISIBLE);
            welcomeUserTxt.setVisibility(View.GONE);
        }
        else
        {
            this.usernameEditText.setVisibility(View.GONE);
            welcomeUserTxt.setVisibility(View.VISIBLE);
            
            welcomeUserTxt.setText(getResources().getString(R.string.welcomePopup) + " " + username);
        }
        
        Button btn;
        btn = (Button)this.findViewById(R.id.popupCreateBtn);
        btn.setOnClickListener(this);
        
        btn = (Button)this.findViewById(R.id.popupJoinBtn);
        btn.setOnClickListener(this);
    }
}
