package it.garlevan.tpf.common.containers;

/**
 * The user a session belongs to.
 */
public class LUser {

}
