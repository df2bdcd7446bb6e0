/**
 * An empty public class with no fields, methods or behaviour.
 */
public class ResultWriter {}
