/*
 * Checks GLSLProgram against a live OpenGL context through LwjglGL, covering how shader code
 * accumulates, compile and link results with their info logs, attribute bindings, install, uniform
 * lookup and dispose. The context is created once for the class, and each test builds its own
 * program, usually through program(), so tests share only the driver. Results are confirmed by
 * asking the driver directly with LWJGL for attribute locations, the current program and whether a
 * program name still exists, rather than by relying on GLSLProgram's own getters alone.
 */
package glsl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import javax.media.opengl.GL;

import org.junit.BeforeClass;
import org.junit.Test;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL20;

/** Drives GLSLProgram through the stand-in GL and reads back what the driver did with LWJGL. */
public class GLSLProgramTest {

    /**
     * The vertex source is split in two so tests can add it piece by piece; the #version line must
     * come first, which is why the declarations piece has to be added before VERTEX_MAIN.
     */
    private static final String VERTEX_DECLARATIONS = "#version 120\nattribute vec4 position;\n";
    private static final String VERTEX_MAIN = "void main() { gl_Position = position; }\n";
    private static final String FRAGMENT =
            "#version 120\nuniform vec4 color;\nvoid main() { gl_FragColor = color; }\n";
    /**
     * Assigns to a name it never declares, so it fails to compile in either stage, and the
     * driver's log is expected to mention undeclaredName.
     */
    private static final String BROKEN = "void main() { undeclaredName = 1.0; }\n";

    /**
     * Shared by all tests and created only once, because LwjglGL.create initializes GLFW and opens
     * a window.
     */
    private static GL gl;

    @BeforeClass
    public static void createContext() throws ReflectiveOperationException {
        gl = LwjglGL.create();
    }

    /** A program whose vertex shader is added in two pieces that only link in this order. */
    private static GLSLProgram program() {
        GLSLProgram program = new GLSLProgram();
        program.addVertexShaderCode(VERTEX_DECLARATIONS);
        program.addVertexShaderCode(VERTEX_MAIN);
        program.addFragmentShaderCode(FRAGMENT);
        return program;
    }

    /**
     * Both getters must throw IllegalStateException while the program has no link that matches its
     * current code.
     */
    private static void assertRefused(GLSLProgram program) {
        assertThrows(IllegalStateException.class, program::getProgramID);
        assertThrows(IllegalStateException.class, () -> program.getUniformLocation(gl, "color"));
    }

    @Test
    public void codeAddedLaterIsCompiledAfterEarlierCodeInOrder() {
        GLSLProgram program = new GLSLProgram();
        program.addFragmentShaderCode(FRAGMENT);
        program.addVertexShaderCode(VERTEX_DECLARATIONS);
        assertFalse(program.linkProgram(gl, null)); // the vertex shader has no main yet
        // Adding main afterwards and relinking succeeds, so code added later follows the earlier
        // code of the same stage, and a failed link leaves the object usable.
        program.addVertexShaderCode(VERTEX_MAIN);
        assertTrue(program.linkProgram(gl, null));
    }

    @Test
    public void stageWithNoCodeCompilesToTrue() {
        GLSLProgram program = new GLSLProgram();
        // With no code added, each stage reports success rather than failure.
        assertTrue(program.compileVertexShader(gl, null));
        assertTrue(program.compileFragmentShader(gl, null));
    }

    @Test
    public void compileErrorReturnsFalseWithDriverLog() {
        GLSLProgram program = new GLSLProgram();
        program.addVertexShaderCode(BROKEN);
        program.addFragmentShaderCode(BROKEN);
        StringBuffer vertexLog = new StringBuffer();
        StringBuffer fragmentLog = new StringBuffer();
        assertFalse(program.compileVertexShader(gl, vertexLog));
        assertFalse(program.compileFragmentShader(gl, fragmentLog));
        // The log is passed as the assertion message so that a failure prints the whole driver
        // log.
        assertTrue(vertexLog.toString(), vertexLog.toString().contains("undeclaredName"));
        assertTrue(fragmentLog.toString(), fragmentLog.toString().contains("undeclaredName"));
    }

    @Test
    public void nullCodeIsRejected() {
        GLSLProgram program = new GLSLProgram();
        assertThrows(IllegalArgumentException.class, () -> program.addVertexShaderCode(null));
        assertThrows(IllegalArgumentException.class, () -> program.addFragmentShaderCode(null));
    }

    @Test
    public void linkAppliesAttributeBindings() {
        GLSLProgram program = program();
        program.bindAttributeLocation("position", 3);
        assertTrue(program.linkProgram(gl, null));
        // The location is read straight from the driver, which shows that the binding from
        // bindAttributeLocation was applied before linking.
        assertEquals(3, GL20.glGetAttribLocation(program.getProgramID(), "position"));
    }

    @Test
    public void linkFailuresExplainThemselves() {
        StringBuffer log = new StringBuffer();
        assertFalse(new GLSLProgram().linkProgram(gl, log));
        assertEquals("(No vertex or fragment shader code has been specified.)\n", log.toString());

        GLSLProgram brokenVertex = new GLSLProgram();
        brokenVertex.addVertexShaderCode(BROKEN);
        brokenVertex.addFragmentShaderCode(FRAGMENT);
        // The same buffer is reused, so it is emptied before each case; the driver's log comes
        // first and GLSLProgram's note naming the failing stage is appended last.
        log.setLength(0);
        assertFalse(brokenVertex.linkProgram(gl, log));
        assertTrue(log.toString(), log.toString().contains("undeclaredName"));
        assertTrue(log.toString().endsWith("(Error occured during vertex shader compilation.)\n"));

        GLSLProgram brokenFragment = new GLSLProgram();
        brokenFragment.addVertexShaderCode(VERTEX_DECLARATIONS + VERTEX_MAIN);
        brokenFragment.addFragmentShaderCode(BROKEN);
        log.setLength(0);
        assertFalse(brokenFragment.linkProgram(gl, log));
        assertTrue(log.toString(), log.toString().contains("undeclaredName"));
        assertTrue(log.toString().endsWith("(Error occured during fragment shader compilation.)\n"));
    }

    @Test
    public void installLinksOnDemandAndMakesProgramCurrent() {
        GLSLProgram program = program();
        assertTrue(program.install(gl));
        // GL_CURRENT_PROGRAM, read from the driver, must equal the ID, which shows that install
        // linked the unlinked program and then made it current.
        assertEquals(program.getProgramID(), GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM));
    }

    @Test
    public void installFailsWhenProgramCannotLink() {
        GLSLProgram program = new GLSLProgram();
        program.addFragmentShaderCode(BROKEN);
        assertFalse(program.install(gl));
        // A failed install leaves no link behind, so both getters still refuse.
        assertRefused(program);
    }

    @Test
    public void uniformLocationsComeFromLinkedProgram() {
        GLSLProgram program = program();
        // The link result is not checked here because getUniformLocation would throw if the link
        // had failed.
        program.linkProgram(gl, null);
        assertTrue(program.getUniformLocation(gl, "color") >= 0);
        // A name absent from the program gives -1, the driver's not-found value, rather than an
        // exception.
        assertEquals(-1, program.getUniformLocation(gl, "notInProgram"));
    }

    @Test
    public void gettersAreRefusedUntilTheCurrentSourceIsLinked() {
        GLSLProgram program = program();
        assertRefused(program);
        assertTrue(program.linkProgram(gl, null));
        program.getProgramID();
        // Adding code to either stage, even an empty string, or adding an attribute binding counts
        // as a change, so each one makes the earlier link stale until linkProgram runs again.
        program.addVertexShaderCode("");
        assertRefused(program);
        assertTrue(program.linkProgram(gl, null));
        program.addFragmentShaderCode("");
        assertRefused(program);
        assertTrue(program.linkProgram(gl, null));
        program.bindAttributeLocation("position", 1);
        assertRefused(program);
    }

    @Test
    public void disposeDeletesProgramAndInstallRebuildsIt() {
        GLSLProgram program = program();
        assertTrue(program.linkProgram(gl, null));
        // The ID is kept so the driver can be asked afterwards whether that program name still
        // exists.
        int disposedID = program.getProgramID();
        program.dispose(gl);
        assertFalse(GL20.glIsProgram(disposedID));
        assertRefused(program);
        // After dispose, install builds and links a fresh program, as it does for one that was
        // never linked.
        assertTrue(program.install(gl));
        assertEquals(program.getProgramID(), GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM));
    }
}
