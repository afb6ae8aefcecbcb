/*
 * An empty event type that observers recognise by its class alone.
 */
package com.elrotro.mgarden.event;

public class PaySuccessEvent {
}
