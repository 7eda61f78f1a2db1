package mojo;

/**
 * A thread whose subclass supplies run(); its starter names it and sets priority and daemon.
 */
public class WorkerThread extends Thread {
}
