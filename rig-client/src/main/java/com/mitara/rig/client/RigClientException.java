package com.mitara.rig.client;

/**
 * Excepcion cuando ocurre un error con el servicio de rig - buscachin
 */
public class RigClientException extends RuntimeException {

    private static final long serialVersionUID = 4126519621361695891L;

    /**
     * Unchecked, so callers of the rig client need not declare it.
     */
    public RigClientException(String msg) {
        super(msg);
    }

    /**
     * Keeps the underlying failure as the cause, so its stack trace is not lost.
     */
    public RigClientException(String msg, Throwable exc) {
        super(msg, exc);
    }
}
