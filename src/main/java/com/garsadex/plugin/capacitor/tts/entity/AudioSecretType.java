/*
 * Kinds of credential that TtsEngineExtraOptions.secretType can name.
 */
package com.garsadex.plugin.capacitor.tts.entity;

public enum AudioSecretType
{
    bearer,
    subscription
}
