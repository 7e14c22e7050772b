package gg.melravel.amplifierapi;

import de.maxhenkel.voicechat.api.VoicechatServerApi;

import gg.melravel.amplifierapi.api.manager.IVoiceManager;

public interface IAmplifierAPI {

    IVoiceManager getVoiceManager();

    /**
     * The global voice distance, used for players whose own distance is unset (-1).
     */
    float getVoiceDistance();

    void setVoiceDistance(float distance);

    VoicechatServerApi getVoicechatApi();
}
