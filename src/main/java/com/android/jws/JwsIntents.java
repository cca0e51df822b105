package com.android.jws;

/**
 * Action names and extra keys are matched as exact strings, so changing a value here breaks any
 * app still sending or reading the old one.
 */
public class JwsIntents {
    /**
     * Broadcast that can be sent by an app to request a response with the current IR state.
     * <br>The IR state is returned in the extra field
     * {@link #EXTRA_IR_STATE_RESPONSE}.
     */
    public static final String REQUEST_RESPONSE_IR_STATE_ACTION =
            "android.provider.JWS.REQUEST_RESPONSE_IR_STATE";

    public static final String REQUEST_RESPONSE_WIEGAND_ID_ACTION =
            "android.provider.JWS.REQUEST_RESPONSE_WIEGAND_ID";

    public static final String REQUEST_RESPONSE_NFC_ID_ACTION =
            "android.provider.JWS.REQUEST_RESPONSE_NFC_ID";

    public static final String REQUEST_RESPONSE_DRUNK_STATE_ACTION =
            "android.provider.JWS.REQUEST_RESPONSE_DRUNK_STATE";

    /**
     * Extra field holding the IR state.
     * <p class="note">
     * To discover the current IR state you could send a {@link #REQUEST_RESPONSE_IR_STATE_ACTION}
     * request.
     */
    public static final String EXTRA_IR_STATE_RESPONSE =
            "IRSTATERESPONSE";


    /**
     * Each EXTRA_* constant is the key under which the matching REQUEST_RESPONSE_* action's result
     * is returned.
     */
    public static final String EXTRA_WIEGAND_ID_RESPONSE =
            "WIEGIDRESPONSE";

    public static final String EXTRA_NFC_ID_RESPONSE =
            "NFCIDRESPONSE";

    public static final String EXTRA_NFC_RAW_RESPONSE =
            "NFCRAWRESPONSE";

    public static final String EXTRA_DRUNK_STATE_RESPONSE =
            "DRUNKRESPONSE";
}
