package de.maxhenkel.voicechat.api;

import de.maxhenkel.voicechat.api.opus.OpusDecoder;
import de.maxhenkel.voicechat.api.opus.OpusEncoder;

/** Stand-in for the voice chat API's common part. */
public interface VoicechatApi {
    OpusDecoder createDecoder();

    OpusEncoder createEncoder();
}
