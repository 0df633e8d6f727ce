/*
 * Subclasses the platform RecognitionService with empty handlers, so no Callback method is ever
 * invoked and a client that starts listening gets neither results nor an error.
 */
package prilaNix.trivia_help_hints;

import android.content.Intent;
import android.speech.RecognitionService;

/**
 * Android accepts a voice interaction service only with a recognition service; the assistant
 * here takes screenshots and recognizes no speech, so every request is left unanswered.
 */
public class AssistRecognitionService extends RecognitionService {
    @Override
    protected void onStartListening(Intent recognizerIntent, Callback listener) {
    }

    @Override
    protected void onCancel(Callback listener) {
    }

    @Override
    protected void onStopListening(Callback listener) {
    }
}
