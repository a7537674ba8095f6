/*
 * Nested reply shape for the card code. Any unset level is null, so reading the path means
 * checking getData() and getCard() before getCode_path().
 */
package com.talvifen.doorapp.http.model;

/**
 * 门禁卡二维码：data.card.code_path
 */
public class CodeModel {

	private String status;
	private Data data;

	public String getStatus() {
		return status;
	}

	public Data getData() {
		return data;
	}

	public static class Data {
		private Card card;

		public Card getCard() {
			return card;
		}
	}

	public static class Card {
		private String code_path;

		public String getCode_path() {
			return code_path;
		}
	}
}
