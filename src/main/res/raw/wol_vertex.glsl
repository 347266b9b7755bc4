// WOLShader vertex stage; NORMAL_MAP is defined for shader type 1 (tangents and a normal texture).
uniform mat4 modelViewProjectionMatrix;
uniform mat3 normalMatrix;

attribute vec4 position;
attribute vec3 normal;
attribute vec3 tangent;
attribute vec2 texCoord;

varying vec3 vNormal;
varying vec2 vTexCoord;
#ifdef NORMAL_MAP
varying vec3 vTangent;
#endif

void main() {
    vNormal = normalize(normalMatrix * normal);
    vTexCoord = texCoord;
#ifdef NORMAL_MAP
    vTangent = normalize(normalMatrix * tangent);
#endif
    gl_Position = modelViewProjectionMatrix * position;
}
