/*
 * Concrete game configuration type that adds nothing to GameConfigBase.
 */
package com.elrotro.mgarden.utils;

import com.elrotro.mgarden.utils.config.GameConfigBase;

public class GameConfig extends GameConfigBase {
}
