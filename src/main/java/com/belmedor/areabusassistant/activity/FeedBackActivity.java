/*
 * Collects feedback text, a contact name and a mobile number, validates them in order and posts
 * them to the feedback URL, adding the app version and Android release to the text. A progress
 * dialog is shown from the request's onStart until either callback closes it. A reply whose "code"
 * is "success" shows a toast and closes the screen; any other code or an unparsable reply reports
 * failure. The tip line renders an HTML link and makes it clickable.
 */
package com.belmedor.areabusassistant.activity;

import android.app.ProgressDialog;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.belmedor.areabusassistant.base.BaseActivity;
import com.belmedor.areabusassistant.dengzhou.R;
import com.belmedor.areabusassistant.util.HttpUtils;
import com.belmedor.areabusassistant.util.ServerURL;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.tsz.afinal.http.AjaxParams;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedBackActivity extends BaseActivity implements OnClickListener{

	private ProgressDialog progressdialog;
	private TextView tv_tip;

	private Button btnBack;

	private EditText etContent;
	private TextView tv_submit;
	private EditText etName;
	private EditText etPhone;
	/**
	 * Stays null if the package lookup fails, and the sent text then reads "null" in its place.
	 */
	private String versionName;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feedback);
		
		btnBack = (Button) findViewById(R.id.btn_back);
		
		etContent = (EditText) findViewById(R.id.et_content);
		etName = (EditText) findViewById(R.id.et_name);
		etPhone = (EditText) findViewById(R.id.et_phone);
		tv_submit = (TextView) findViewById(R.id.tv_submit);
		tv_tip = (TextView) findViewById(R.id.tv_tip);
		
		btnBack.setOnClickListener(this);
		tv_submit.setOnClickListener(this);
		
		progressdialog = new ProgressDialog(this);
		progressdialog.setMessage("提交反馈中,请稍后...");
		// The user cannot dismiss it, so it stays up until onSuccess or onFailure cancels it.
		progressdialog.setCancelable(false);
		
		setTip();
	}
	
	private void setTip() {
		
		String tipStr = "如有线路车辆的建议意见及投诉，请直接拨打公交热线"+"<a href='tel:000-55501234'>55501234</a>"+"。";
		
		tv_tip.setText(Html.fromHtml(tipStr));
		// Without LinkMovementMethod the tel: link in the HTML text would be shown but would not
		// respond to taps.
		tv_tip.setMovementMethod(LinkMovementMethod.getInstance());
	}
	@Override
	public void onPause() {
		super.onPause();
	}
	@Override
	public void onResume() {
		super.onResume();
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		
		if (v == btnBack) {
			
			finish();
		}else if(v == tv_submit){
			
			feedBack();
		}
	}
	
	private void feedBack() {
		
		String msg = etContent.getText().toString();
		String gname = etName.getText().toString();
		String gphone = etPhone.getText().toString();
		
		// Checks run in order; the first that fails shows its toast and nothing is sent.
		if (TextUtils.isEmpty(msg)) {
			showShortToast("反馈内容不能为空");
		}else if (TextUtils.isEmpty(gname)) {
			showShortToast("反馈人不能为空");
		}else if (TextUtils.isEmpty(gphone)) {
			showShortToast("联系方式不能为空");
		}else if (!isMobileNO(gphone)) {
			showShortToast("手机号格式不正确");
		}else {
			
			try {
				PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
				versionName = info.versionName;
				
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			
			AjaxParams params = new AjaxParams();
			params.put("gname", gname);
			params.put("gphone", gphone);
			// The version details follow the user's text after a dash, so the server receives them
			// in the same "msg" field.
			params.put("msg", msg+"——APP version:"+versionName+" Android version: "+Build.VERSION.RELEASE);
			
			HttpUtils.getSington(context).post(ServerURL.url_feedBack, params, new HttpUtils.ResultCallBack() {

				@Override
				public void onSuccess(Object t) {
					progressdialog.cancel();
					try {
						JSONObject jsonObject = new JSONObject(t.toString());
						// A reply with no "code" key throws JSONException and is reported as a
						// failure.
						String result = (String) jsonObject.get("code");
						
						if (result.equals("success")) {
							
							showShortToast("提交成功");
							finish();
						}else {
							showShortToast("提交失败");
						}
					} catch (JSONException e) {
						e.printStackTrace();
						showShortToast("提交失败");
					}
				}
				
				@Override
				public void onStart() {
					progressdialog.show();
				}
				
				@Override
				public void onFailure(Throwable t, int errorNo, String strMsg) {
					progressdialog.cancel();
					showShortToast("网络错误");
				}
			});
			
		}
		
	}
	
	/**
	 * Matches exactly 11 digits starting 13, 15, 17 or 18: "13912345678" passes, while
	 * "14912345678" or a number with a "+" or spaces fails; null makes matcher throw and is
	 * caught, returning false.
	 */
	public static boolean isMobileNO(String mobiles) {
		boolean flag = false;
		try{
			Pattern p = Pattern.compile("^((13[0-9])|(17[0-9])|(15[0-9])|(18[0-9]))\\d{8}$");
			Matcher m = p.matcher(mobiles);
			flag = m.matches();
		}catch(Exception e){
			flag = false;
		}
		return flag;
	}
}
