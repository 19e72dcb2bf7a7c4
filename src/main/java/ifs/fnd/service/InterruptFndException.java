package ifs.fnd.service;

/**
 * Used to interrupt execution due to interrupt signal.
 */
public class InterruptFndException extends RuntimeException {
}
