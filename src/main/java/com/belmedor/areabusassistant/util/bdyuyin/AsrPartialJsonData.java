/*
 * Holds one speech-recognition result payload that Gson fills from JSON, matching the snake_case
 * keys to the field names. RecordUtil reads only result_type and best_result: when result_type is
 * "final_result" it keeps best_result as the text to show. The nested origin_result object is
 * mapped by OriginResult.
 */
package com.belmedor.areabusassistant.util.bdyuyin;

import java.util.ArrayList;

/**
 * {"results_recognition":["这1路","这2路","这3路","这4路","这5路","这6路","这7路","这8路","这00路","這9路","这000路","这10路"],
 * 		"origin_result":{"err_no":0,"error":0,"sub_error":0,"desc":"","corpus_no":6238983145915133125,"sn":"bf42a5c4-537f-11e6-aaa9-735743850cc4",
 * 						"result":{"word":["这1路","这2路","这3路","这4路","这5路","这6路","这7路","这8路","这00路","這9路","这000路","这10路"],
 * 								"uncertain_word":[]}},
 * 		"best_result":"这1路",
 * 		"err_msg":"",
 *    "result_type":"final_result"}
 */

public class AsrPartialJsonData {
	/**
	 * Candidate transcriptions for the utterance; in the sample payload the first entry equals
	 * best_result.
	 */
	private ArrayList<String> results_recognition;
	/**
	 * Nested details object, which Gson maps through OriginResult and its inner Result class.
	 */
	private OriginResult origin_result;
	/**
	 * Top-ranked transcription, for example "这1路" in the sample; RecordUtil keeps it only when
	 * result_type is "final_result".
	 */
	private String best_result;
	private String error;
	/**
	 * Compared with the exact string "final_result" in RecordUtil; other values, such as
	 * intermediate results, are ignored there.
	 */
	private String result_type;
	public void setResults_recognition(ArrayList<String> results_recognition) {
		this.results_recognition = results_recognition;
	}
	public void setOrigin_result(OriginResult origin_result) {
		this.origin_result = origin_result;
	}
	
	public void setError(String error) {
		this.error = error;
	}
	public void setBest_result(String best_result) {
		this.best_result = best_result;
	}
	public void setResult_type(String result_type) {
		this.result_type = result_type;
	}
	public ArrayList<String> getResults_recognition() {
		return results_recognition;
	}
	public OriginResult getOrigin_result() {
		return origin_result;
	}
	
	public String getBest_result() {
		return best_result;
	}
	
	public String getError() {
		return error;
	}
	
	public String getResult_type() {
		return result_type;
	}
}
