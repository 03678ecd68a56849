/*
 * Each test starts a TSDBServer on a free loopback port with factories F1 and F2, connects a new
 * TSDBClient to it and closes the client afterwards. The server keeps its state in memory, so
 * every test begins with only the two factories. The tests send requests through the client and
 * compare the responses it returns. An empty code in a request's last filled level matches every
 * entry at that level.
 */
package zenmeto.plantpower.database.driver.protobuf;

import static org.junit.Assert.assertEquals;

import java.io.*;
import java.net.*;
import java.util.List;

import org.junit.*;

import tsdb.TSDBServer;
import zenmeto.plantpower.database.driver.protobuf.Driver.*;
import zenmeto.plantpower.database.driver.protobuf.TSDBStruct.*;

public class TSDBClientTest {
    /**
     * p1 and p2 share factory F1 and group G1. inG1 has an empty point code, so a find with it
     * returns every point in G1.
     */
    private final Point p1 = TSDBClient.newPoint("F1", "G1", "P1"), p2 = TSDBClient.newPoint("F1", "G1", "P2");
    private final Point inG1 = TSDBClient.newPoint("F1", "G1", "");
    private TSDBClient client;

    @Before
    public void connect() throws IOException {
        // Port 0 lets the system pick a free port, which getPort then reports to the client. The
        // server thread keeps accepting after the test ends.
        TSDBServer server = new TSDBServer(0, "F1", "F2");
        new Thread(server).start();
        client = new TSDBClient("localhost", server.getPort());
    }

    @After
    public void close() throws IOException {
        client.close();
    }

    @Test
    public void factoriesAndPointGroups() throws IOException {
        // The default request carries an empty factory code, which matches both F1 and F2.
        assertEquals(2, client.findFactory(FindFactoryRequest.getDefaultInstance()).getFactoriesCount());
        Factory f2 = Factory.newBuilder().setCode("F2").build();
        assertEquals(List.of(f2), client.findFactory(FindFactoryRequest.newBuilder().setFactory(f2).build()).getFactoriesList());
        PointGroup g1 = p1.getPointGroup(), g2 = TSDBClient.newPoint("F1", "G2", "").getPointGroup();
        client.addPointGroup(AddPointGroupRequest.newBuilder().setPointGroup(g1).build());
        client.addPointGroup(AddPointGroupRequest.newBuilder().setPointGroup(g2).build());
        // p1 sits in g1, so the group delete below must also remove it, as the last assertion
        // checks.
        add(p1);
        // Groups come back in the order they were added.
        assertEquals(List.of(g1, g2), groups());
        client.deletePointGroup(DeletePointGroupRequest.newBuilder().setPointGroup(g1).build());
        assertEquals(List.of(g2), groups());
        assertEquals(List.of(), points(inG1));
    }

    @Test(timeout = 10000)
    public void pointsAndDataPoints() throws IOException {
        add(p1);
        add(p2);
        // A name over 8192 characters: multi-byte varint lengths both ways, and a chunked read.
        Point renamed = p1.toBuilder().setName("boiler ".repeat(2000)).build();
        client.updatePoint(UpdatePointRequest.newBuilder().setPoint(renamed).build());
        // The update keeps p1's codes, so the renamed point replaces p1 in place and stays ahead
        // of p2.
        assertEquals(List.of(renamed), points(p1));
        assertEquals(List.of(renamed, p2), points(inG1));
        // The timestamps are added out of order but come back sorted by time. The range 15 to 30
        // is inclusive, so it keeps 20 and 30 and drops 10; each value is time/10, so 20 gives
        // 2.0.
        for (long time : new long[] {30, 10, 20}) {
            client.addDataPoint(AddDataPointRequest.newBuilder()
                    .setDataPoint(DataPoint.newBuilder().setPoint(p1).setTimestamp(time).setValue(time / 10.0)).build());
        }
        List<DataPoint> found = client.findDataPoint(
                FindDataPointRequest.newBuilder().setPoint(p1).setStartTime(15).setEndTime(30).build()).getDataPointsList();
        assertEquals(List.of("20=2.0", "30=3.0"), found.stream().map(d -> d.getTimestamp() + "=" + d.getValue()).toList());
        // Deleting p1 also drops its data points.
        client.deletePoint(DeletePointRequest.newBuilder().setPoint(p1).build());
        assertEquals(List.of(p2), points(inG1));
    }

    @Test(expected = EOFException.class)
    public void aClosedConnectionThrowsEOFException() throws IOException {
        // The server only accepts the connection and then closes its output, so the client's read
        // of the reply meets end of stream.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            TSDBClient closed = new TSDBClient("localhost", server.getLocalPort());
            server.accept().shutdownOutput();
            closed.findFactory(FindFactoryRequest.getDefaultInstance());
        }
    }

    @Test
    public void serailizeWritesALengthThenTheRequest() throws Exception {
        File file = new File("/Users/example-user/workspace/plantpower/sdk/python/FindFactoryRequest-java.bin");
        file.getParentFile().mkdirs();
        FindFactoryRequest request = FindFactoryRequest.newBuilder().setFactory(p1.getPointGroup().getFactory()).build();
        client.serailize(request);
        // readInt takes four big-endian bytes as the length, and read() returning -1 shows nothing
        // follows the message.
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            byte[] bytes = new byte[in.readInt()];
            in.readFully(bytes);
            assertEquals(-1, in.read());
            assertEquals(request, Request.parseFrom(bytes).getFindFactoryRequest());
        }
    }

    private void add(Point point) throws IOException {
        client.addPoint(AddPointRequest.newBuilder().setPoint(point).build());
    }

    private List<PointGroup> groups() throws IOException {
        // An empty group code matches every group of F1.
        PointGroup inF1 = TSDBClient.newPoint("F1", "", "").getPointGroup();
        return client.findPointGroup(FindPointGroupRequest.newBuilder().setPointGroup(inF1).build()).getPointGroupsList();
    }

    private List<Point> points(Point point) throws IOException {
        return client.findPoint(FindPointRequest.newBuilder().setPoint(point).build()).getPointsList();
    }
}
