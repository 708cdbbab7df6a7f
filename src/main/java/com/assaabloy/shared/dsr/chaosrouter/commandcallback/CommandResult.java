/*
 * Pairs an outcome code with an optional typed payload. The constructor is private, so instances
 * come only from the static factories, and nothing here changes either field afterwards.
 */
package com.assaabloy.shared.dsr.chaosrouter.commandcallback;

public class CommandResult<T> {

    private final CommandResponseCode code;
    private T result;

    private CommandResult (CommandResponseCode code, T result) {
        this.code = code;
        this.result = result;
    }

    public T getResult() {
        return result;
    }

    public CommandResponseCode getCode() {
        return code;
    }

    public static <T> CommandResult<T> createEventResult(CommandResponseCode code, T result) {
        return new CommandResult<>(code, result);
    }

    /**
     * For outcomes with no payload; getResult then returns null.
     */
    public static <T> CommandResult<T> createEventResult(CommandResponseCode code) {
        return new CommandResult<>(code, null);
    }

    @Override
    public String toString() {
        return "CommandResult{" +
                "code=" + code +
                ", result=" + result +
                '}';
    }
}
