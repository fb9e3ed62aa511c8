/*
 * Maps the origin_result object nested inside a recognition payload: error codes, a description,
 * identifiers and a result holding word lists. Every scalar is declared as String, so numeric JSON
 * values such as err_no 0 or the long corpus_no are kept as text. No code shown here reads these
 * fields.
 */
package com.belmedor.areabusassistant.util.bdyuyin;

import java.util.ArrayList;

public class OriginResult {
	/**
	 * The sample payload sends this as the number 0; it is held here as text.
	 */
	private String err_no;
	private String sub_error;
	private String desc;
	/**
	 * Kept as a String, so the long number in the sample payload is stored as its digits.
	 */
	private String corpus_no;
	private String sn;
	private String error;
	private Result result;
	
	
	/**
	 * Maps the nested result object; in the sample, word repeats the candidate list and
	 * uncertain_word is empty.
	 */
	class Result {
		private ArrayList<String> word;
		private ArrayList<String> uncertain_word;

		public void setUncertain_word(ArrayList<String> uncertain_word) {
			this.uncertain_word = uncertain_word;
		}
		public void setWord(ArrayList<String> word) {
			this.word = word;
		}
		public ArrayList<String> getUncertain_word() {
			return uncertain_word;
		}
		public ArrayList<String> getWord() {
			return word;
		}
		
		
	}
	
	public void setError(String error) {
		this.error = error;
	}
	
	public void setSub_error(String sub_error) {
		this.sub_error = sub_error;
	}
	
	public void setDesc(String desc) {
		this.desc = desc;
	}
	
	public void setCorpus_no(String corpus_no) {
		this.corpus_no = corpus_no;
	}
	
	public void setErr_no(String err_no) {
		this.err_no = err_no;
	}
	
	public void setSn(String sn) {
		this.sn = sn;
	}
	
	public void setResult(Result result) {
		this.result = result;
	}
	
	public Result getResult() {
		return result;
	}
	
	public String getCorpus_no() {
		return corpus_no;
	}
	
	public String getErr_no() {
		return err_no;
	}
	
	public String getSn() {
		return sn;
	}
	
	public String getDesc() {
		return desc;
	}
	
	public String getError() {
		return error;
	}
	
	public String getSub_error() {
		return sub_error;
	}
}
