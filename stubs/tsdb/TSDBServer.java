// A stand-in for the plantpower TSDB server that keeps all in memory; an add, update or delete gets an
// empty Response.
// Usage: TSDBServer <port> <factory code>...
package tsdb;

import java.io.IOException;
import java.net.*;
import java.util.*;

import zenmeto.plantpower.database.driver.protobuf.Driver.*;
import zenmeto.plantpower.database.driver.protobuf.TSDBStruct.*;

public class TSDBServer implements Runnable {
    private final ServerSocket serverSocket;
    private final Map<List<String>, Factory> factories = new LinkedHashMap<>();
    private final Map<List<String>, PointGroup> groups = new LinkedHashMap<>();
    private final Map<List<String>, Point> points = new LinkedHashMap<>();
    private final Map<List<String>, Map<Long, DataPoint>> data = new HashMap<>();

    public static void main(String[] args) throws IOException {
        TSDBServer server = new TSDBServer(Integer.parseInt(args[0]), Arrays.copyOfRange(args, 1, args.length));
        System.out.println("Listening on port " + server.getPort());
        server.run();
    }

    public TSDBServer(int port, String... factoryCodes) throws IOException {
        serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        for (String code : factoryCodes) {
            factories.put(List.of(code), Factory.newBuilder().setCode(code).build());
        }
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    public void run() {
        try {
            while (true) {
                Socket socket = serverSocket.accept();
                new Thread(() -> serve(socket)).start();
            }
        } catch (IOException e) {
            System.out.println("Stopped: " + e);
        }
    }

    private void serve(Socket socket) {
        try (socket) {
            for (Request request; (request = Request.parseDelimitedFrom(socket.getInputStream())) != null; ) {
                answer(request).writeDelimitedTo(socket.getOutputStream());
            }
        } catch (IOException e) {
            System.out.println("Connection dropped: " + e);
        }
    }

    private synchronized Response answer(Request request) {
        Response.Builder response = Response.newBuilder();
        switch (request.getRequestCase()) {
            case FIND_FACTORY_REQUEST -> response.setFindFactoryResponse(FindFactoryResponse.newBuilder()
                    .addAllFactories(under(factories, List.of(request.getFindFactoryRequest().getFactory().getCode()))));
            case FIND_POINT_GROUP_REQUEST -> response.setFindPointGroupResponse(FindPointGroupResponse.newBuilder()
                    .addAllPointGroups(under(groups, key(request.getFindPointGroupRequest().getPointGroup()))));
            case ADD_POINT_GROUP_REQUEST -> {
                PointGroup group = request.getAddPointGroupRequest().getPointGroup();
                groups.put(key(group), group);
            }
            case DELETE_POINT_GROUP_REQUEST -> {
                List<String> key = key(request.getDeletePointGroupRequest().getPointGroup());
                groups.remove(key);
                removeUnder(key);
            }
            case FIND_POINT_REQUEST -> response.setFindPointResponse(FindPointResponse.newBuilder()
                    .addAllPoints(under(points, key(request.getFindPointRequest().getPoint()))));
            case ADD_POINT_REQUEST -> {
                Point point = request.getAddPointRequest().getPoint();
                points.put(key(point), point);
            }
            case UPDATE_POINT_REQUEST -> {
                Point point = request.getUpdatePointRequest().getPoint();
                points.replace(key(point), point);
            }
            case DELETE_POINT_REQUEST -> removeUnder(key(request.getDeletePointRequest().getPoint()));
            case FIND_DATA_POINT_REQUEST -> {
                FindDataPointRequest find = request.getFindDataPointRequest();
                response.setFindDataPointResponse(FindDataPointResponse.newBuilder().addAllDataPoints(
                        data.getOrDefault(key(find.getPoint()), Map.of()).values().stream()
                        .filter(d -> find.getStartTime() <= d.getTimestamp() && d.getTimestamp() <= find.getEndTime())
                        .toList()));
            }
            case ADD_DATA_POINT_REQUEST -> {
                DataPoint dataPoint = request.getAddDataPointRequest().getDataPoint();
                data.computeIfAbsent(key(dataPoint.getPoint()), k -> new TreeMap<>()).put(dataPoint.getTimestamp(), dataPoint);
            }
        }
        return response.build();
    }

    private static List<String> key(PointGroup group) {
        return List.of(group.getFactory().getCode(), group.getCode());
    }

    private static List<String> key(Point point) {
        return List.of(point.getPointGroup().getFactory().getCode(), point.getPointGroup().getCode(), point.getCode());
    }

    // What is stored under a key; an empty last code stands for every code at that level.
    private static <T> List<T> under(Map<List<String>, T> stored, List<String> key) {
        List<String> prefix = key.get(key.size() - 1).isEmpty() ? key.subList(0, key.size() - 1) : key;
        return stored.entrySet().stream().filter(e -> e.getKey().subList(0, prefix.size()).equals(prefix))
                .map(Map.Entry::getValue).toList();
    }

    // Removes the points, and their data, under a group's or a point's key.
    private void removeUnder(List<String> key) {
        points.keySet().removeIf(k -> k.subList(0, key.size()).equals(key));
        data.keySet().removeIf(k -> k.subList(0, key.size()).equals(key));
    }
}
