/*
 * Two payment modes, each pairing a code string equal to the constant's name with a Chinese
 * description.
 */
package com.aliyun.ext.wxpay.constant.enums;

public enum PayModel {

	BUSINESS_MODEL("BUSINESS_MODEL", "商户模式"),

	SERVICE_MODE("SERVICE_MODE", "服务商模式");

	private final String payModel;

	private final String description;

	PayModel(String payModel, String description) {

		this.payModel = payModel;
		this.description = description;

	}

	public String getPayModel() {
		return payModel;
	}

	public String getDescription() {
		return description;
	}

}
