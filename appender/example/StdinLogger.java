import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Exemple : journalise par slf4j chaque ligne de l'entrée standard ; logback.xml l'envoie à l'appender.
 */
public class StdinLogger {

    private static final Logger logger = LoggerFactory.getLogger(StdinLogger.class);

    public static void main(String[] args) throws Exception {
        BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = reader.readLine()) != null) {
            logger.info(line);
        }
    }
}
