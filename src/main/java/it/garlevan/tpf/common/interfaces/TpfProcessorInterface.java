package it.garlevan.tpf.common.interfaces;

import it.garlevan.tpf.common.exceptions.OptiLockException;
import it.garlevan.tpf.common.exceptions.TechException;
import it.garlevan.tpf.common.exceptions.UserException;

import java.sql.Connection;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

/**
 * A page processor: it reads its inputs from the session's context and leaves its outputs there.
 */
public interface TpfProcessorInterface {

	void doRun(HttpServletRequest req, ServletContext sctx, Connection connection) throws UserException, OptiLockException, TechException;
}
