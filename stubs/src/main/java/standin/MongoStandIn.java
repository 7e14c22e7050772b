package standin;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

/**
 * Stand-in for a MongoDB server: the served in-memory one (mongo-java-server) on 127.0.0.1 at the
 * given port (27017 when none is given), until the process ends. Nothing is kept on disk.
 */
public class MongoStandIn {
    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 27017;
        new MongoServer(new MemoryBackend()).bind("127.0.0.1", port);
        System.out.println("In-memory MongoDB listening on 127.0.0.1:" + port);
    }
}
