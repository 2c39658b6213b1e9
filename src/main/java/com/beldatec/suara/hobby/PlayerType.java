/*
 * A single-value enum that names the stream player kind.
 */
package com.beldatec.suara.hobby;

/** How the audio is played */
public enum PlayerType {
    STREAM
}
