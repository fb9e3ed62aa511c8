/*
 * Runs one voice-input session that fills an EditText with a spoken bus route. bindEditText shows
 * a popup and calls start, and the engine then reports asr.ready, asr.begin, asr.end, asr.partial
 * and asr.finish to onEvent, which updates the popup. A partial payload typed final_result stores
 * its best_result in final_result. On finish, a success description writes
 * getResultText(final_result) into the field and dismisses the popup. Any other description shows
 * an error image that restarts recognition when tapped. Dismissing the popup unregisters the
 * listener, cancels recognition and re-enables the voice button.
 */
package com.belmedor.areabusassistant.util.bdyuyin;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.baidu.speech.EventListener;
import com.baidu.speech.EventManager;
import com.baidu.speech.EventManagerFactory;
import com.google.gson.Gson;
import com.belmedor.areabusassistant.dengzhou.R;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

public class RecordUtil implements EventListener {

    /**
     * Shared instance; getInstance keeps the context from its first call and ignores the contexts
     * passed later.
     */
    private static RecordUtil instance;
    /**
     * Recognition engine, created once in the constructor and reused for every session.
     */
    private  EventManager asr;
    /**
     * 在界面上输出日志
     */
    private EditText tvLog;

    /**
     * Field that receives the converted result; onEvent also uses it as the anchor when it shows
     * the popup again.
     */
    private EditText ext;

    /**
     * Last best_result from a final partial payload, read when asr.finish reports success.
     */
    private String final_result;
    /**
     * Start parameters as JSON, built once by initParam before start can send them.
     */
    String json = null;

    private Context cxt;

    public static RecordUtil getInstance(Context context){
    	if(instance != null){
    		return instance;
    	}
        instance = new RecordUtil(context);
    	return instance;
	}

    private RecordUtil(Context context){
		this.cxt = context;
        asr = EventManagerFactory.create(context, "asr");
        initParam();
	}

    public void stop(){
        asr.send("asr.stop", null, null, 0, 0);
    }
    /**
     * Unregisters before cancelling, so no further engine events reach onEvent after the popup is
     * gone.
     */
    public void cancel(){
        asr.unregisterListener(this);
        String params = "{}";
        asr.send("asr.cancel",  params, null, 0, 0);
    }
    View contextView;
    PopupWindow dialog;
    TextView dialogTxt;
    ImageView dialogImg;

    /**
     * The voice button stays disabled until this popup is dismissed, which prevents a second popup
     * and session. Each call builds a new popup and then starts recognition.
     */
    public void bindEditText(EditText ext,final ImageButton btnVoice){
	    btnVoice.setEnabled(false);
        this.ext = ext;

        contextView = View.inflate(cxt,R.layout.speechdialog_layout,null);
        dialogTxt =  (TextView)contextView.findViewById(R.id.txt_dialog);
        dialogImg =  (ImageView)contextView.findViewById(R.id.img_dialog);
        dialogImg.setEnabled(false);
        dialog = new PopupWindow(cxt);
        dialog.setOutsideTouchable(true);
        dialog.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(contextView);
        dialog.showAtLocation(ext, Gravity.CENTER,0,0);
        dialog.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                cancel();
                btnVoice.setEnabled(true);
            }
        });

        start();
    }
    /**
     * Registers on every start because cancel unregisters; the retry tap also passes through here.
     */
    private void start() {
        // 注册回调
        asr.registerListener(this);
        asr.send("asr.start", json, null, 0, 0);
        printResult( "输入参数：" + json);
    }

    /**
     * 初始化识别参数
     */
    private void initParam(){
        // 引擎ID（基本）
        Map<String, Object> params = new LinkedHashMap<String, Object>();
        params.put("pid",1536);
        // 解码器参数（基本）
        params.put("decoder",0);
        // 静音断句模式（基本）
        params.put("vad","dnn");
        // 静音断句的时间阈值
        params.put("vad.endpoint-timeout",1000);

        // 接受音频数据
        params.put("accept-audio-data",false);
        // 接受音量数据
        params.put("accept-audio-volume",false);
        // LinkedHashMap keeps the keys in insertion order in the JSON text.
        json = new JSONObject(params).toString();
    }

    private void printResult(String text){
        if(tvLog!=null){
            tvLog.append(text + "\n");
        }

    }

    /**
     * 处理临时识别结果
     */
    private void parseAsrPartialJsonData(String params) {
    	// Only a payload typed final_result updates final_result; a parse failure is printed and
    	// leaves the previous value in place.
    	try{
    		AsrPartialJsonData data = new Gson().fromJson(params,AsrPartialJsonData.class);
    		String resultType = data.getResult_type();
    		if(resultType != null && resultType.equals("final_result")){
    			final_result = data.getBest_result();
    		}
    	}catch (Exception e){
    		
				System.out.println("data:"+params);
				e.printStackTrace();

    	}
	}
    
    
    /**
     * 处理 识别结束数据
     */
    private void parseAsrFinishJsonData(String params) {
        try{

            Gson gson = new Gson();
            AsrFinishJsonData data = gson.fromJson(params,AsrFinishJsonData.class);
            String desc = data.getDesc();
            // Exact text match on the engine's description; any other value, including null, takes
            // the error branch.
            if("Speech Recognize success.".equals(desc)){
                // getResultText never returns null; the appended "" turns the result into a String
                // for setText.
                ext.setText(getResultText(final_result)+"");
                // Dismissing triggers the onDismiss listener set in bindEditText, which cancels
                // recognition and re-enables the button.
                dialog.dismiss();
                dialogTxt.setText("请说话");
                dialogImg.setImageResource(R.drawable.voice_empty);
            }else{
                if("Network is not available".equals(desc)){
                    dialogTxt.setText("没有网络");
                }else dialogTxt.setText("解析失败");
                dialogImg.setImageResource(R.drawable.warning);
                dialogImg.setEnabled(true);
                // The retry restarts recognition in the same popup and resets the prompt and
                // image.
                dialogImg.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        start();
                        dialogTxt.setText("请说话");
                        dialogImg.setEnabled(false);
                        dialogImg.setImageResource(R.drawable.voice_empty);
                    }
                });
            }
        }catch (Exception e){
            System.out.println("finishdata:"+params);
            e.printStackTrace();

        }
    }

    /**
     * 在回调方法onEvent中反馈识别结果
     */
    @Override
    public void onEvent(String name, String params, byte[] data, int offset, int length) {
        // Collects a description of the event for printResult.
        String result="";

        if (name.equals("asr.ready")) {
            // 引擎准备就绪，可以开始说话
            result+="引擎准备就绪，可以开始说话";
            // Shows the popup again if it was closed, so the prompt is visible while the engine
            // listens.
            if(!dialog.isShowing()){

               dialog.showAtLocation(ext, Gravity.CENTER,0,0);
            }
        } else if (name.equals("asr.begin")) {
            // 检测到用户的已经开始说话
            result+="检测到用户的已经开始说话";
            dialogImg.setImageResource(R.drawable.voice_full);
        } else if (name.equals("asr.end")) {
            // 检测到用户的已经停止说话
            result+="检测到用户的已经停止说话";
            if (params != null && !params.isEmpty()) {
                result += "params :" + params + "\n";
            }

            dialogTxt.setText("解析中");
            dialogImg.setImageResource(R.drawable.waiting);
        } else if (name.equals("asr.partial")) {
            // 临时识别结果
            result+="识别临时识别结果";
            if (params != null && !params.isEmpty()) {
                result += "params :" + params + "\n";
            }

            parseAsrPartialJsonData(params);
        } else if (name.equals("asr.finish")) {
            // 识别结束， 最终识别结果或可能的错误
            result+="识别结束";
            // Stops the engine before the final payload is parsed.
            asr.send("asr.stop",  null, null, 0, 0);
            if (params != null && !params.isEmpty()) {
                result += "params :" + params + "\n";
            }

            parseAsrFinishJsonData(params);
        }
        printResult(result);
    }
    
    
   

	/**
	 * Turns spoken Chinese numerals into a route number. Null or empty input gives "". Exactly
	 * "十路" gives "10路", because the trailing-zero rule below would turn it into "0路".
	 */
	String getResultText(String finalResult){
    	String result = "";
    	if(TextUtils.isEmpty(finalResult)){
    		return result;
    	}
    	result = finalResult;
    	if("十路".equals(finalResult)){
    		return "10路";
    	}
    	// A trailing 十 marks a zero units digit: "二十路" becomes "20路".
    	if(finalResult.endsWith("十")||finalResult.endsWith("十路")){
    		
    		return result.replace("一","1").replace("二", "2").replace("三", "3").replace("四", "4").replace("五", "5").replace("六", "6").replace("七", "7").replace("八", "8").replace("九", "9").replace("十","0");
    	}
    	// For example, "三路" becomes "3路".
    	if(finalResult.endsWith("路")){
    		// Otherwise 十 is the tens digit 1: "十五路" becomes "15路"; between two digits it vanishes:
    		// "二十五路" becomes "25路".
    		return result.replace("一","1").replace("二", "2").replace("三", "3").replace("四", "4").replace("五", "5").replace("六", "6").replace("七", "7").replace("八", "8").replace("九", "9").replaceAll("(?<=\\d)十(?=\\d)", "").replace("十","1");
    	}
    	// Text ending in neither 十 nor 路, for example "五", is returned unchanged.
    	return result;
    }
}
