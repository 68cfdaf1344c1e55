package app.MEDIA;

final class PlayerAccessTag {}
