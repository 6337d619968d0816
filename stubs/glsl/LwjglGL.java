/*
 * Stand-in for JOGL's GL implementation, which needs JOGL's native context libraries. Each GL
 * member that GLSLProgram calls is handed on to the same call of LWJGL on a real OpenGL context
 * (Mesa's software renderer under Xvfb here); every other member throws
 * UnsupportedOperationException. It keeps no state of its own: every result comes from the driver.
 */
package glsl;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.nio.charset.StandardCharsets;

import javax.media.opengl.GL;

import net.bytebuddy.ByteBuddy;
import net.bytebuddy.implementation.ExceptionMethod;
import net.bytebuddy.matcher.ElementMatchers;
import org.lwjgl.BufferUtils;
import org.lwjgl.PointerBuffer;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL20;

public abstract class LwjglGL implements GL {

    /**
     * Creates one hidden GLFW window, makes its context current on this thread and returns a GL
     * that works on it.
     */
    public static GL create() throws ReflectiveOperationException {
        // In JOGL a GL object comes from a GLContext owned by a drawable; this stub instead
        // creates its own hidden GLFW window and context, which needs a display, and the returned
        // GL works only while that context is current on the calling thread.
        if (!GLFW.glfwInit())
            throw new IllegalStateException("GLFW could not be initialized; is DISPLAY set?");
        GLFW.glfwWindowHint(GLFW.GLFW_VISIBLE, GLFW.GLFW_FALSE);
        long window = GLFW.glfwCreateWindow(16, 16, "GLSLProgram", 0, 0);
        if (window == 0)
            throw new IllegalStateException("No OpenGL context could be created.");
        GLFW.glfwMakeContextCurrent(window);
        org.lwjgl.opengl.GL.createCapabilities();
        return new ByteBuddy().subclass(LwjglGL.class)
                .method(ElementMatchers.isAbstract())
                .intercept(ExceptionMethod.throwing(UnsupportedOperationException.class))
                .make().load(LwjglGL.class.getClassLoader()).getLoaded()
                .getDeclaredConstructor().newInstance();
    }

    public int glCreateShader(int type) {
        return GL20.glCreateShader(type);
    }

    public void glShaderSource(int shader, int count, String[] strings, int[] lengths, int offset) {
        ByteBuffer[] texts = new ByteBuffer[count];
        PointerBuffer pointers = BufferUtils.createPointerBuffer(count);
        for (int i = 0; i < count; i++) {
            byte[] bytes = strings[i].getBytes(StandardCharsets.UTF_8);
            texts[i] = BufferUtils.createByteBuffer(bytes.length).put(bytes).flip();
            pointers.put(i, texts[i]);
        }
        IntBuffer lengthBuffer = BufferUtils.createIntBuffer(count).put(lengths, offset, count).flip();
        GL20.glShaderSource(shader, pointers, lengthBuffer);
        java.lang.ref.Reference.reachabilityFence(texts);
    }

    public void glCompileShader(int shader) {
        GL20.glCompileShader(shader);
    }

    public void glGetShaderiv(int shader, int pname, int[] params, int offset) {
        params[offset] = GL20.glGetShaderi(shader, pname);
    }

    public void glGetShaderInfoLog(int shader, int bufSize, int[] length, int lengthOffset,
            byte[] infoLog, int infoLogOffset) {
        IntBuffer written = BufferUtils.createIntBuffer(1);
        ByteBuffer log = BufferUtils.createByteBuffer(bufSize);
        GL20.glGetShaderInfoLog(shader, written, log);
        copyLog(written, log, length, lengthOffset, infoLog, infoLogOffset);
    }

    public void glDeleteShader(int shader) {
        GL20.glDeleteShader(shader);
    }

    public int glCreateProgram() {
        return GL20.glCreateProgram();
    }

    public void glAttachShader(int program, int shader) {
        GL20.glAttachShader(program, shader);
    }

    public void glBindAttribLocation(int program, int index, String name) {
        GL20.glBindAttribLocation(program, index, name);
    }

    public void glLinkProgram(int program) {
        GL20.glLinkProgram(program);
    }

    public void glGetProgramiv(int program, int pname, int[] params, int offset) {
        params[offset] = GL20.glGetProgrami(program, pname);
    }

    public void glGetProgramInfoLog(int program, int bufSize, int[] length, int lengthOffset,
            byte[] infoLog, int infoLogOffset) {
        IntBuffer written = BufferUtils.createIntBuffer(1);
        ByteBuffer log = BufferUtils.createByteBuffer(bufSize);
        GL20.glGetProgramInfoLog(program, written, log);
        copyLog(written, log, length, lengthOffset, infoLog, infoLogOffset);
    }

    public void glDeleteProgram(int program) {
        GL20.glDeleteProgram(program);
    }

    public void glUseProgram(int program) {
        GL20.glUseProgram(program);
    }

    public int glGetUniformLocation(int program, String name) {
        return GL20.glGetUniformLocation(program, name);
    }

    public int glGetError() {
        return GL11.glGetError();
    }

    /** Copies an info log and its length, as the driver wrote them, into the caller's arrays. */
    private static void copyLog(IntBuffer written, ByteBuffer log, int[] length, int lengthOffset,
            byte[] infoLog, int infoLogOffset) {
        length[lengthOffset] = written.get(0);
        log.get(0, infoLog, infoLogOffset, written.get(0));
    }
}
