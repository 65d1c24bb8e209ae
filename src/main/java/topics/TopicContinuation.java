/*
 * Maps a FirebaseMessaging instance, given as the prior result, to its unsubscribe task for the
 * stored topic. Used as a TaskMapper, the returned task's outcome is mirrored into the target.
 */
package topics;

import androidx.annotation.NonNull;

import app.task.Task;
import app.task.TaskMapper;

import com.google.firebase.messaging.FirebaseMessaging;

/** Given the messaging instance, returns the task of unsubscribing topic (kind 0). */
public final class TopicContinuation implements TaskMapper {

    @NonNull public final String topic;

    public TopicContinuation(@NonNull final String topic, final int kind) {
        this.topic = topic;
    }

    @Override
    public Task toTask(@NonNull final Object result) {
        // The result must be a FirebaseMessaging instance; any other type throws
        // ClassCastException.
        return ((FirebaseMessaging) result).unsubscribeFromTopic(topic);
    }
}
