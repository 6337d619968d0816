/*
 * Builds one GLSL program as a caller of GLSLProgram does, on the stand-in GL in stubs/.
 * Arguments: a vertex shader file, a fragment shader file, then uniform names.
 */
import java.nio.file.Files;
import java.nio.file.Path;

import javax.media.opengl.GL;

import glsl.GLSLProgram;
import glsl.LwjglGL;

public class ShaderExample {

    public static void main(String[] args) throws Exception {
        GL gl = LwjglGL.create();
        GLSLProgram program = new GLSLProgram();
        program.addVertexShaderCode(Files.readString(Path.of(args[0])));
        program.addFragmentShaderCode(Files.readString(Path.of(args[1])));
        StringBuffer infoLog = new StringBuffer();
        boolean linked = program.linkProgram(gl, infoLog);
        System.out.println("Linked: " + linked);
        System.out.println(infoLog);
        if (!linked)
            System.exit(1);
        System.out.println("Program ID: " + program.getProgramID());
        for (int i = 2; i < args.length; i++)
            System.out.println("Uniform " + args[i] + ": " + program.getUniformLocation(gl, args[i]));
        System.out.println("Installed: " + program.install(gl));
        program.dispose(gl);
        System.out.println("Installed after dispose: " + program.install(gl));
    }
}
