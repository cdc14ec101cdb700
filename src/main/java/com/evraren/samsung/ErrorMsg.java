/*
 * Groups fixed message strings and int result codes for the in-app purchase code in a
 * single-constant enum. The members are static, so they are read through the type rather than
 * INSTANCE.
 */
package com.evraren.samsung;

/**
 * ErrorMsg : 에러 메시지 enum
 */
public enum ErrorMsg {
    INSTANCE;

    //IAP 관련
    public final static String initErr = "inapp 초기화 오류";
    public final static String inventoryErr = "inventory 생성 오류";
    public final static String transactionRegistErr = "트랜잭션 등록 실패 하였습니다.";
    public final static String transactionFinishErr = "트랜잭션 종료 실패 하였습니다.";

    //IAP 오류
    public final static String consumeErr = "구매 정보를 불러 올 수 없습니다";
    public final static String errorVoErr = "errorVo를 받아 올 수 없습니다";

    /**
     * Success is 200 and the error codes run from -100 to -105. Unlike the messages, these ints
     * are not final.
     */
    public static  int SUCCESS_CODE = 200;
    public static  int INIT_ERROR_CODE = -100;
    public static  int INVENTORY_ERROR_CODE = -101;
    public static  int CONSUME_ERROR_CODE = -102;
    public static  int ERRORVO_NULL_CODE = -103;

    public static  int TRANSACTION_REGIST_ERROR_CODE = -104;
    public static  int TRANSACTION_FINISH_ERROR_CODE = -105;
}
