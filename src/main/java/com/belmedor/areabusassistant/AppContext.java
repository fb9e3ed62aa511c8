/*
 * Application subclass that sets up process-wide services when the app starts. In order, it
 * installs the crash handler, records itself as a static singleton, prepares a shared speech
 * synthesizer, starts the push service in debug mode and configures the global image loader. Other
 * code reaches these through getInstance(), the static mSpeechSynthesizer and the public
 * imageLoader field. Those are only filled in once onCreate has run.
 */
package com.belmedor.areabusassistant;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.text.TextUtils;

import cn.jpush.android.api.JPushInterface;

import com.baidu.tts.client.SpeechError;
import com.baidu.tts.client.SpeechSynthesizer;
import com.baidu.tts.client.SpeechSynthesizerListener;
import com.baidu.tts.client.TtsMode;
import com.nostra13.universalimageloader.cache.memory.impl.UsingFreqLimitedMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.belmedor.areabusassistant.dengzhou.R;
import com.belmedor.areabusassistant.util.CollectRms;

public class AppContext extends Application {

	private static AppContext mInstance = null;
	
	public static SpeechSynthesizer mSpeechSynthesizer;

	@Override
	public void onCreate() {
		super.onCreate();
		// 初始化崩溃处理
		CrashHandler crashHandler = CrashHandler.getInstance();
		crashHandler.init(getApplicationContext());
		// Set before the rest of the setup, so getInstance() returns this object from here on and
		// returns null before onCreate.
		mInstance = this;
		
		//文字转语音
		initSpeech();
		
		//极光推送调试模式
		JPushInterface.setDebugMode(true);
		
		//极光推送初始化
		JPushInterface.init(this);

		//imageloader图片初始化
		initImageLoader();
	}
	
	/**
	 * Each SDK setter returns an int status, and checkResult only logs a non-zero one, so setup
	 * always goes on to initTts even after a failed key or id step. The listener ignores every
	 * callback except errors, which are printed.
	 */
	private void initSpeech() {
		
				mSpeechSynthesizer = SpeechSynthesizer.getInstance();
				mSpeechSynthesizer.setContext(this);
				mSpeechSynthesizer
						.setSpeechSynthesizerListener(new SpeechSynthesizerListener() {
							@Override
							public void onSynthesizeStart(String s) {
							}

							@Override
							public void onSynthesizeDataArrived(String s,
									byte[] bytes, int i) {
							}

							@Override
							public void onSynthesizeFinish(String s) {
							}

							@Override
							public void onSpeechStart(String s) {
							}

							@Override
							public void onSpeechProgressChanged(String s, int i) {
							}

							@Override
							public void onSpeechFinish(String s) {
							}

							@Override
							public void onError(String s, SpeechError speechError) {
								System.out.println("SpeechSynthesizerListener:onError"
										+ s);
							}
						});
				
				// appId、apiKey、secretKey 从资源中读取
				int result = mSpeechSynthesizer.setAppId(getString(R.string.baidu_tts_app_id));
				
				checkResult(result, "setAppId");
				result = mSpeechSynthesizer.setApiKey(
						getString(R.string.baidu_tts_apikey), getString(R.string.baidu_tts_secretkey));
				checkResult(result, "setApiKey");
				mSpeechSynthesizer.setParam(
						SpeechSynthesizer.PARAM_MIX_MODE,
						SpeechSynthesizer.MIX_MODE_DEFAULT);
				
				// 发音人，无效时重置为 "0" 并保存
				String voicervalue = new CollectRms(this).loadData("voicer");
				if (TextUtils.isEmpty(voicervalue)) {
					voicervalue = "0";
				}else{
					try {
						Integer.parseInt(voicervalue);
						
					} catch (Exception e) {
						e.printStackTrace();
						voicervalue = "0";
						new CollectRms(this).saveData("voicer", voicervalue);
					}
				}
				mSpeechSynthesizer.setParam(
						SpeechSynthesizer.PARAM_SPEAKER, voicervalue);

				// Speech plays on the ring stream, so its volume follows the ringer volume rather
				// than the media volume.
				mSpeechSynthesizer.setAudioStreamType(AudioManager.STREAM_RING);
				// Runs after every parameter is set, so the chosen speaker and mix mode are in
				// place when the engine starts.
				result = mSpeechSynthesizer.initTts(TtsMode.ONLINE);
				checkResult(result, "initTts");
		
	}
	
	/**
	 * 配置ImageLoder
	 */
	private void initImageLoader() {
		DisplayImageOptions options = new DisplayImageOptions.Builder()
							.cacheInMemory(true) // 设置下载的图片是否缓存在内存中
							.cacheOnDisk(true) // 设置下载的图片是否缓存在SD卡中
		 					.displayer(new FadeInBitmapDisplayer(1000)) // 是否图片加载好后渐入的动画时间  
		 					 .build();
		
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
							.defaultDisplayImageOptions(options)
						 	.memoryCacheExtraOptions(720, 1280) // 即保存的每个缓存文件的最大长宽
						    .threadPoolSize(3) // 线程池内加载的数量  
						    .threadPriority(Thread.NORM_PRIORITY - 2) // 降低线程的优先级保证主UI线程不受太大影响  
						    .denyCacheImageMultipleSizesInMemory()  
						    .memoryCache(new UsingFreqLimitedMemoryCache(2 * 1024 * 1024)) // You can pass your own memory cache implementation/你可以通过自己的内存缓存实现  
						    .diskCacheSize(50 * 1024 * 1024) // 50 Mb sd卡(本地)缓存的最大值  
						    .memoryCacheSize(2 * 1024 * 1024)  // 内存缓存的最大值  
							.tasksProcessingOrder(QueueProcessingType.LIFO)
							.imageDownloader(new BaseImageDownloader(this, 5 * 1000, 30 * 1000)) // connectTimeout (5 s), readTimeout (30 s)超时时间
							.writeDebugLogs() // Remove for release app
							.build();
		 // Assigns the public imageLoader field, which stays null until onCreate has reached this
		 // point.
		 imageLoader = ImageLoader.getInstance();
		 imageLoader.init(config);
	}
	
	/**
	 * A result of 0 means success. Any other value is only printed with the step name, and nothing
	 * is thrown.
	 */
	private void checkResult(int result, String method) {
		if (result != 0) {
			System.out.println("error code :" + result
					+ " method:" + method
					+ ", 错误码文档:http://yuyin.baidu.com/docs/tts/122 ");
		}
	}

	public static AppContext getInstance() {
		return mInstance;
	}

	public ImageLoader imageLoader;
	/**
	 * 获得当前程序版本号
	 * 
	 * @return
	 */
	public String getAppVersionName() {
		// Returns an empty string when the package lookup fails, so callers never get null from
		// the catch path.
		String versionName = "";
		try {
			PackageManager pm = getPackageManager();
			PackageInfo packInfo = pm.getPackageInfo(getPackageName(), 0);
			versionName = packInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionName;
	}

	public boolean m_bKeyRight = true;

}
