/*
 * Empty base type for game configuration, returned by HostBridge.getConfig.
 */
package com.elrotro.mgarden.utils.config;

public class GameConfigBase {
}
