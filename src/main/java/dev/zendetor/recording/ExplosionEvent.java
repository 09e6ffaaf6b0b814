package dev.zendetor.recording;

/** Explosión cercana a un jugador: su centro. */
public class ExplosionEvent {
    public double x, y, z;
}
