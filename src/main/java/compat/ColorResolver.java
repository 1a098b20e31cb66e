package compat;

public class ColorResolver {
}
