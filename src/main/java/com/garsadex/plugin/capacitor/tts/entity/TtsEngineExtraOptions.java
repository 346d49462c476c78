/*
 * The region and secret for an engine, with secretType marking the secret as bearer or
 * subscription.
 */
package com.garsadex.plugin.capacitor.tts.entity;

public class TtsEngineExtraOptions {
    public String           region;
    public String           secret;
    public AudioSecretType  secretType;
}
