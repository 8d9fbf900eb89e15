/*
 * Sends the text typed in the content field to the feedback endpoint when submit is tapped, then
 * shows the server's data string in a dialog and clears the field. The listener is set in onStart,
 * so it is set again each time the activity starts.
 */
package com.ralmedor.guwan.me;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.ralmedor.guwan.R;
import com.ralmedor.guwan.base.ActivityBase;
import com.ralmedor.guwan.tool.CommomDialog;
import com.ralmedor.guwan.tool.OkHttpClientManager;
import com.ralmedor.guwan.tool.Title;
import com.squareup.okhttp.Request;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class MeFeedback extends ActivityBase
{
	MeFeedback meFeedback;
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.me_feedback);
		
		// Kept as the Context for the anonymous callbacks below.
		meFeedback=this;		
		new Title().init(this).name("意见反馈");	
	}
	
	@Override
	protected void onStart()
	{		
		super.onStart();
		final EditText editText=(EditText) findViewById(R.id.content);
		findViewById(R.id.submit).setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {				
				// The content is posted as typed; an empty field is sent too, since nothing here
				// checks it.
				OkHttpClientManager.postAsyn("/wenwan/feedback/main", new OkHttpClientManager.StringCallback() {					
					@Override
					public void onFailure(Request request, IOException e) {
						Toast.makeText(meFeedback, "网络未连接！", Toast.LENGTH_LONG).show();
					}					
					@Override
					public void onResponse(String response) {
						try {
							JSONObject json=new JSONObject(response);
							
							// A reply without a data string throws JSONException here, so no
							// dialog appears and the typed text is kept.
							new CommomDialog(meFeedback, R.style.dialog, json.getString("data"), new CommomDialog.OnCloseListener() {
					             @Override
					             public void onClick(Dialog dialog, boolean confirm) {
					                if(confirm){
					                	dialog.dismiss();
					                }
					             }
					         }).setTitle("提示").show();
							
							editText.setText("");
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}, new OkHttpClientManager.Param("content", editText.getText()+""));
			}
		});
		
	}
}
