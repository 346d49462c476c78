/*
 * A voice description with language, locale, gender, display name, style and role lists, and
 * isDefault starting false.
 */
package com.garsadex.plugin.capacitor.tts.entity;

import java.util.List;

public class TtsVoice {
    public String   voiceURI;
    public String   name;
    public String   lang;
    public boolean  isDefault = false;
    public String   localeName;
    public String   gender;
    public String   displayName;
    public List<String> styles;
    public List<String> roles;
}
