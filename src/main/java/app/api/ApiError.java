package app.api;

/**
 * An error the server answered with, or the app's own message where the answer said nothing.
 */
public class ApiError {

    private final String message;

    public ApiError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
