/*
 * A ChainHandler subclass with no behavior of its own beyond setNext.
 */
package handler;

public class LoggingHandler extends ChainHandler{
}
