package app.room;

public class FontFamilyResult {
}
