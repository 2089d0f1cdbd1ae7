package it.garlevan.tpf.common.exceptions;

/**
 * A record was changed by someone else since it was read.
 */
public class OptiLockException extends Exception {

}
