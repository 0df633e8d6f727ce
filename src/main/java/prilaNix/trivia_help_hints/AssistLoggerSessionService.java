/*
 * Builds a fresh AssistLoggerSession for every session the system requests, using this service as
 * the session's context.
 */
package prilaNix.trivia_help_hints;

import android.os.Bundle;
import android.service.voice.VoiceInteractionSession;
import android.service.voice.VoiceInteractionSessionService;

public class AssistLoggerSessionService extends VoiceInteractionSessionService {
    @Override
    public VoiceInteractionSession onNewSession(Bundle args) {
        return new AssistLoggerSession(this);
    }
}
