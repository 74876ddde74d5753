package beldetia.marvin.modelling.util;

/** Called back at each step of a long computation (optimizer steps, function evaluations). */
public interface Pinger {
  void ping();
}
