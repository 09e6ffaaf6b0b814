package dev.zendetor.recording;

/** Daño recibido por una entidad viva cercana: dónde y cuánto (daño final). */
public class DamageIndicator {
    public double x, y, z;
    public double amount;
}
