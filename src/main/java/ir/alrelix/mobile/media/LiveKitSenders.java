/*
 * Exposes the WebRTC RTP sender behind a LiveKit local audio track through the SDK's internal
 * accessor.
 */
package ir.alrelix.mobile.media;

import io.livekit.android.room.track.LocalAudioTrack;

import livekit.org.webrtc.RtpSender;

final class LiveKitSenders {
    private LiveKitSenders() {}

    static RtpSender sender(LocalAudioTrack track) {
        return track.getSender$livekit_android_sdk_release();
    }
}
