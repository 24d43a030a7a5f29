package evmetro;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

public class SignaturesTest {

    @Test
    public void listaSoloLosCertificadosVigentesQuePuedenFirmar() throws Exception {
        assertEquals(new HashSet<>(Arrays.asList("firma", "norepudio")),
                     new HashSet<>(new Signatures().getAliasesList()));
    }
}
