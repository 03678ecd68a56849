/*
 * Sends protobuf requests to a time-series database server over one TCP socket and returns the
 * typed replies. Each public operation wraps its specific request in the shared Request envelope,
 * passes it to call, and extracts the matching field from the Response envelope. call frames each
 * message with a base-128 varint length, using writeVarInt to send and readVarInt to receive, and
 * blocks until the full reply has arrived. All operations share one socket and its two streams, so
 * one request and its response must finish before the next starts. close releases the socket.
 */
package zenmeto.plantpower.database.driver.protobuf;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import zenmeto.plantpower.database.driver.protobuf.Driver.AddDataPointRequest;
import zenmeto.plantpower.database.driver.protobuf.Driver.AddDataPointResponse;
import zenmeto.plantpower.database.driver.protobuf.Driver.AddPointGroupRequest;
import zenmeto.plantpower.database.driver.protobuf.Driver.AddPointGroupResponse;
import zenmeto.plantpower.database.driver.protobuf.Driver.AddPointRequest;
import zenmeto.plantpower.database.driver.protobuf.Driver.AddPointResponse;
import zenmeto.plantpower.database.driver.protobuf.Driver.DeletePointGroupRequest;
import zenmeto.plantpower.database.driver.protobuf.Driver.DeletePointGroupResponse;
import zenmeto.plantpower.database.driver.protobuf.Driver.DeletePointRequest;
import zenmeto.plantpower.database.driver.protobuf.Driver.DeletePointResponse;
import zenmeto.plantpower.database.driver.protobuf.Driver.FindDataPointRequest;
import zenmeto.plantpower.database.driver.protobuf.Driver.FindDataPointResponse;
import zenmeto.plantpower.database.driver.protobuf.Driver.FindFactoryRequest;
import zenmeto.plantpower.database.driver.protobuf.Driver.FindFactoryResponse;
import zenmeto.plantpower.database.driver.protobuf.Driver.FindPointGroupRequest;
import zenmeto.plantpower.database.driver.protobuf.Driver.FindPointGroupResponse;
import zenmeto.plantpower.database.driver.protobuf.Driver.FindPointRequest;
import zenmeto.plantpower.database.driver.protobuf.Driver.FindPointResponse;
import zenmeto.plantpower.database.driver.protobuf.Driver.Request;
import zenmeto.plantpower.database.driver.protobuf.Driver.Response;
import zenmeto.plantpower.database.driver.protobuf.Driver.UpdatePointRequest;
import zenmeto.plantpower.database.driver.protobuf.Driver.UpdatePointResponse;
import zenmeto.plantpower.database.driver.protobuf.TSDBStruct.Factory;
import zenmeto.plantpower.database.driver.protobuf.TSDBStruct.Point;
import zenmeto.plantpower.database.driver.protobuf.TSDBStruct.PointGroup;

public class TSDBClient {
    /**
     * Opened once in the constructor and reused by every call until close.
     */
    private Socket socket;
    private OutputStream out;
    private InputStream in;

    /**
     * Builds a Point nested inside its PointGroup, which is nested inside its Factory, so a point
     * is identified by its three codes together.
     */
    public static final Point newPoint(String factoryCode, String groupCode, String pointCode) {
        return Point.newBuilder().setCode(pointCode)
                .setPointGroup(PointGroup.newBuilder().setCode(groupCode)
                        .setFactory(Factory.newBuilder().setCode(factoryCode)))
                .build();
    }

    /**
     * Connects eagerly, so an unreachable host or port fails here with an IOException instead of
     * on the first request.
     */
    public TSDBClient(String host, int port) throws IOException {
        this.socket = new Socket(host, port);
        this.out = socket.getOutputStream();
        this.in = socket.getInputStream();
    }

    /**
     * Every operation below follows this pattern. If the server's Response carries a different
     * field, or the reply was empty, the protobuf getter returns that response type's default
     * instance.
     */
    public FindFactoryResponse findFactory(FindFactoryRequest request) throws IOException {
        Request innerRequest = Request.newBuilder().setFindFactoryRequest(request).build();
        return call(innerRequest).getFindFactoryResponse();
    }

    public FindPointGroupResponse findPointGroup(FindPointGroupRequest request) throws IOException {
        Request innerRequest = Request.newBuilder().setFindPointGroupRequest(request).build();
        return call(innerRequest).getFindPointGroupResponse();
    }

    public AddPointGroupResponse addPointGroup(AddPointGroupRequest request) throws IOException {
        Request innerRequest = Request.newBuilder().setAddPointGroupRequest(request).build();
        return call(innerRequest).getAddPointGroupResponse();
    }

    public DeletePointGroupResponse deletePointGroup(DeletePointGroupRequest request) throws IOException {
        Request innerRequest = Request.newBuilder().setDeletePointGroupRequest(request).build();
        return call(innerRequest).getDeletePointGroupResponse();
    }

    public FindPointResponse findPoint(FindPointRequest request) throws IOException {
        Request innerRequest = Request.newBuilder().setFindPointRequest(request).build();
        return call(innerRequest).getFindPointResponse();
    }

    public AddPointResponse addPoint(AddPointRequest request) throws IOException {
        Request innerRequest = Request.newBuilder().setAddPointRequest(request).build();
        return call(innerRequest).getAddPointResponse();
    }

    public UpdatePointResponse updatePoint(UpdatePointRequest request) throws IOException {
        Request innerRequest = Request.newBuilder().setUpdatePointRequest(request).build();
        return call(innerRequest).getUpdatePointResponse();
    }

    public DeletePointResponse deletePoint(DeletePointRequest request) throws IOException {
        Request innerRequest = Request.newBuilder().setDeletePointRequest(request).build();
        return call(innerRequest).getDeletePointResponse();
    }

    public FindDataPointResponse findDataPoint(FindDataPointRequest request) throws IOException {
        Request innerRequest = Request.newBuilder().setFindDataPointRequest(request).build();
        return call(innerRequest).getFindDataPointResponse();
    }

    public AddDataPointResponse addDataPoint(AddDataPointRequest request) throws IOException {
        Request innerRequest = Request.newBuilder().setAddDataPointRequest(request).build();
        return call(innerRequest).getAddDataPointResponse();
    }

    /**
     * Closing the socket also closes both streams taken from it.
     */
    public void close() throws IOException {
        if (socket != null) {
            socket.close();
        }
    }

    /**
     * Writes the envelope to a fixed local file instead of the socket. The prefix here is a fixed
     * four-byte big-endian int from DataOutputStream, not the varint that call uses.
     */
    public void serailize(FindFactoryRequest request) throws Exception {
        Request innerRequest = Request.newBuilder().setFindFactoryRequest(request).build();
        FileOutputStream out = new FileOutputStream("/Users/example-user/workspace/plantpower/sdk/python/FindFactoryRequest-java.bin");
        DataOutputStream dos = new DataOutputStream(out);
        // DataOutputStream is unbuffered, so this length lands in the file before the message
        // bytes written directly to the same stream.
        dos.writeInt(innerRequest.getSerializedSize());
        innerRequest.writeTo(out);
        out.close();
    }

    // Sends a varint length-prefixed request and reads the length-prefixed response.
    private Response call(Request request) throws IOException {
        // A fresh buffer wraps the socket stream on each call, so the length prefix and the
        // message go out as few writes.
        BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(out);
        writeVarInt(bufferedOutputStream, request.getSerializedSize());
        request.writeTo(bufferedOutputStream);
        // Without this flush the bytes could stay in the buffer while readVarInt blocks waiting
        // for a reply.
        bufferedOutputStream.flush();
        int length = readVarInt(in);
        // A length of zero, or a value that decodes as negative, yields an empty Response rather
        // than reading a body.
        if (length > 0) {
            byte[] chunk = new byte[8192];
            ByteArrayOutputStream buff = new ByteArrayOutputStream(Math.min(length, chunk.length));
            // read may return fewer bytes than asked, so the loop keeps going until total reaches
            // length. For a 20000-byte reply it reads at most 8192, 8192, then 3616.
            for(int total = 0, read=0; total < length; total += read) {
                // Each read is capped at the bytes still owed, so it never takes bytes that belong
                // to a later frame.
                read = in.read(chunk, 0, Math.min(chunk.length, length - total));
                if (read < 0) {
                    throw new EOFException("Connection closed before the full response was read");
                }
                buff.write(chunk, 0, read);
            }
            return Response.parseFrom(buff.toByteArray());
        }  else {
            return Response.newBuilder().build();
        }

    }

    // Base-128 varint encoding, low 7 bits first.
    private void writeVarInt(OutputStream stream, int value) throws IOException {
        // Emits seven bits per byte and sets the high bit when more bytes follow. For 300, it
        // writes (44 | 0x80) = 0xAC, shifts to 2, then writes 0x02.
        while (true) {
            if ((value & ~0x7F) == 0) {
                stream.write(value);
                return;
            } else {
                stream.write((value & 0x7F) | 0x80);
                // The unsigned shift lets a negative int end after five bytes instead of looping
                // forever on sign bits.
                value >>>= 7;
            }
        }
    }

    // Reads up to five varint bytes; a byte without the high bit ends the value.
    private int readVarInt(InputStream stream) throws IOException {
        int value = 0;
        byte current;
        for (int i = 0; i < 5; i++) {
            int next = stream.read();
            if (next < 0) {
                throw new EOFException("Connection closed while reading the response length");
            }
            current = (byte)next;
            // Each byte adds its low seven bits at the next seven-bit position. Decoding 0xAC then
            // 0x02 gives 44 + (2 << 7) = 300.
            value |= (current & 0x7F) << (i * 7);
            // As a signed byte, a value with the high bit clear is non-negative, which marks the
            // last byte of the varint.
            if (current >= 0) {
                break;
            }
        }
        return value;
    }
}
