package com.belvenix.interfaces;

/**
 * A connection of the messaging module, as the interfaces.IMessaging setting names it.
 */
public interface IMessaging {
}
