package com.belmedor.areabusassistant.util.bdyuyin;

/**
 * The "asr.finish" event of the speech engine, e.g.
 * {"error":0,"sub_error":0,"desc":"Speech Recognize success."}
 * Field names match the JSON keys, because Gson binds by field name.
 */
public class AsrFinishJsonData {
	private String error;
	private String sub_error;
	/**
	 * "Speech Recognize success." on success, otherwise the reason of the failure.
	 */
	private String desc;

	public String getDesc() {
		return desc;
	}
}
