/*
 * A two-valued choice between a built-in and an online audio source.
 */
package com.garsadex.plugin.capacitor.tts.entity;

public enum AudioSourceType
{
    BUILTIN,
    ONLINE
}
