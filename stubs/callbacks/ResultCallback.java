// Stand-in for flutter_foreground_task's method result callback (not served): the Result of a call
// to Dart that runs its action once Dart answers, whatever the answer. Kind 1 is the only kind.
package callbacks;

import io.flutter.plugin.common.MethodChannel;

import kotlin.jvm.functions.Function0;

public class ResultCallback implements MethodChannel.Result {
    public final int kind;
    public final Function0 action;

    public ResultCallback(int kind, Function0 action) {
        this.kind = kind;
        this.action = action;
    }

    @Override
    public void success(Object result) {
        action.invoke();
    }

    @Override
    public void error(String errorCode, String errorMessage, Object errorDetails) {
        action.invoke();
    }

    @Override
    public void notImplemented() {
        action.invoke();
    }
}
