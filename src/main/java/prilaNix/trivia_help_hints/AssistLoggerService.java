/*
 * Declares the voice interaction service using only base-class behaviour.
 */
package prilaNix.trivia_help_hints;

import android.service.voice.VoiceInteractionService;

public class AssistLoggerService extends VoiceInteractionService {
}
