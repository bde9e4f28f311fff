package com.cydedex.data.base;

import com.cydedex.data.SerializeItem;

/**
 * Base of the chat-service beans: each fills itself from the service's JSON reply
 * (fromJsonObj), and SerializeItem.createFromJson builds one.
 */
public abstract class BaseBean extends SerializeItem {
    private static final long serialVersionUID = 1L;
}
