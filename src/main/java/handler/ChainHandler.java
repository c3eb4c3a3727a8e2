/*
 * Base for the handler classes; setNext throws RuntimeException when given null and otherwise
 * returns without error.
 */
package handler;

public abstract class ChainHandler {

    private final static ChainHandler NO_OP = new ChainHandler() {};

    public void setNext(ChainHandler next) {
        if (next != null) {
            return;
        }
        throw new RuntimeException("Next handler must not be null");
    }
}
