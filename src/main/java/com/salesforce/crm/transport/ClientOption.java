package com.salesforce.crm.transport;

/**
 * Features the client announces to the server. Each option is one bit of the options value,
 * given by its position in this list.
 */
public enum ClientOption {
    PERIHPERALS,
    ATTACHMENTS,
    NEW_LINES,
    EXPIRED_PASSWORD,
    CUSTOM_VIEW,
    CUSTOM_URL_TABS,
    RELATED_LISTS,
    SOBJECT_ICONS,
    SEARCH_LAYOUTS,
    NAMED_TABS,
    DISTRIBUTED,
    LARGE_TPDU;

    /**
     * @return the bits of the given options ORed together.
     */
    public static int getDecimalValue(ClientOption... options) {
        int value = 0;
        for (ClientOption o : options) {
            value |= 1 << o.ordinal();
        }
        return value;
    }
}
