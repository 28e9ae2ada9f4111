/*
 * Picks each of five languages on a fresh start and checks its texts, both at once and after a
 * restart that keeps the record store. It also reads both font files and checks that they can draw
 * every character of the three text resources.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

/** Each language chosen on the first screen gives its own texts, kept across a restart; the fonts draw them all. */
public class LanguageTest {

    @Test
    public void eachLanguageShowsItsWordsAndIsKept() throws Exception {
        String[] play = {"Jouer", "Spielen", "Gioca", "Jugar", "Jogar"};
        String[] help = {"Entraînez", "Trainiere", "Allena", "Entrena", "Treine"};
        // Language n is picked with n presses of D on the first screen, so the entry reached with
        // no press is never checked.
        for (int language = 1; language <= 5; language++) {
            Phone.start(Phone.JAD, true);
            for (int i = 0; i < language; i++) {
                Phone.keys("D");
            }
            Phone.keys("F");
            Phone.waitFor(() -> Phone.state() == 25);
            Phone.keys("F");
            // Run 0 checks the texts as picked; the restart without wiping then lets run 1 check
            // that the choice was kept.
            for (int run = 0; run < 2; run++) {
                assertEquals(play[language - 1], ((StringBuffer[]) Phone.engine("textStrings"))[16].toString());
                assertTrue(Phone.engine("helpText").toString().startsWith(help[language - 1]));
                Phone.start(Phone.JAD, false);
            }
        }
    }

    @Test
    public void fontsHoldEveryLetterOfTheTexts() throws Exception {
        for (String font : new String[] {"f", "s"}) {
            DataInputStream in = new DataInputStream(new FileInputStream("src/main/resources/" + font + ".cfo"));
            in.skipBytes(2);
            // The byte at offset 2, plus 31, is the last code of a range that starts at space, so
            // 95 gives 126. The bytes after the skipped block are read as two-byte chars that name
            // more glyphs.
            int last = in.readByte() + 31;
            int count = in.readByte();
            in.skipBytes(2 + count);
            StringBuilder extra = new StringBuilder();
            while (in.available() > 0) {
                extra.append(in.readChar());
            }
            for (String file : new String[] {"msg.loc", "help.cmh", "about.cmh"}) {
                for (char c : new String(Files.readAllBytes(Paths.get("src/main/resources", file)), StandardCharsets.UTF_8).toCharArray()) {
                    assertTrue(font + " lacks " + c + " of " + file, c == '\n' || c >= 32 && c <= last || extra.indexOf(String.valueOf(c)) >= 0);
                }
            }
        }
    }
}
